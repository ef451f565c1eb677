/*
 * Phonetic whose content comes from the one returned by getDelegate.
 */
package app.phonetic;

public interface DelegatingPhonetic extends Phonetic {

    Phonetic getDelegate();

}
