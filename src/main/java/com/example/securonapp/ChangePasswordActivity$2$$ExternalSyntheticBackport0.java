/*
 * Declares an empty final class with no fields or methods.
 */
package com.example.securonapp;

public final class ChangePasswordActivity$2$$ExternalSyntheticBackport0 {
}
