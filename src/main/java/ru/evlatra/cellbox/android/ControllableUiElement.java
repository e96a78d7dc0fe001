/*
 * Three-method contract for a UI element; moveTaskToBack matches the Activity method of that name,
 * so an Activity subclass already supplies it.
 */
package ru.evlatra.cellbox.android;

public interface ControllableUiElement {

    public void touch();
    public boolean moveTaskToBack(boolean nonRoot);
    public void close();

}
