/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.veldavia.ringtone.remix;

class UnusedPlaceholder { }
