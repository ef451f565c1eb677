function toMeaning(lang, meaning, isText) {
  return meaning;
}
// The meaning on a question: the hanzi in it are hidden, as they could give the answer away.
function toMaskedMeaning(lang, meaning, isText) {
  return meaning.replace(/[\u3400-\u9fff]/g, '~');
}
