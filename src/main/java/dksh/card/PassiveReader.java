/*
 * Declares an empty class with no fields or methods.
 */
package dksh.card;

public class PassiveReader {

}
