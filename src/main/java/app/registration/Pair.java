/*
 * Package-private mutable holder of two short values.
 */
package app.registration;

class Pair {
    /**
     * Both start at zero and range from -32768 to 32767.
     */
    short x = 0, y = 0;
}
