/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev883951.app1032951;

final public class EmptyPlaceholder
{
}
