/*
 * Declares an empty public final class that holds no members.
 */
package ru.bratator.zfilm;

public final class StateStore$$ExternalSyntheticBackport0 {
}
