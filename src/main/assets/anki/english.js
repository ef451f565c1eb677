// An English headword after its prefix, as in "to eat".
function toEnglish(english, prefix) {
  return prefix ? prefix + ' ' + english : english;
}
