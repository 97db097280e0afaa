/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bribetra.idkit;

class IDKit$1 {
}
