// The headword in the script of the settings: simp, trad, or both (simp_trad, trad_simp).
function toHanzi(lang, trad, simp, isText) {
  var type = pref(lang, 'hanzi_type') || 'simp';
  var first = type.indexOf('trad') == 0 ? trad || simp : simp || trad;
  var other = first == simp ? trad : simp;
  var text = type.indexOf('_') > 0 && other && other != first ? first + ' [' + other + ']' : first;
  return colored(lang, text, 'hanzi');
}
