/*
 * Generic type with no fields or methods of its own.
 */
package cn.net.calladex.edi.api;

public class Page<T> {
}
