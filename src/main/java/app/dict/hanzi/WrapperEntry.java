package app.dict.hanzi;

/**
 * An entry shown in place of another one.
 */
public interface WrapperEntry extends HanziEntry {

    HanziEntry unwrap();
}
