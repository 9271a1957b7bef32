/*
 * BaseActivity's dialogs answer through it, passing one Boolean or one String.
 */
package net.obtalor.cleaner;

/**
 * Receives the answer of an asynchronous step, such as a dialog choice, in params.
 */
public interface Callback {
    void onResult(Object... params);
}
