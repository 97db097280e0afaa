/*
 * Declares an empty class in the same package as CardTrans, with no fields or methods.
 */
package org.solbevik.innv.bio;

public class IConstants {
}
