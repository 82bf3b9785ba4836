/*
 * Reports whether something is attached to a window.
 */
package app.view;

public interface Attachable {
    boolean isAttachedToWindow();
}
