// The name that prefs.css gives a setting of the language, as in ".cmn_hanzi_type.simp".
function pref(lang, key) {
  var prefix = '.' + lang + '_' + key + '.';
  for (var i = 0; i < document.styleSheets.length; i++) {
    var rules = document.styleSheets[i].cssRules || [];
    for (var j = 0; j < rules.length; j++) {
      var selector = rules[j].selectorText || '';
      if (selector.indexOf(prefix) == 0) return selector.substring(prefix.length);
    }
  }
  return null;
}
// Drops the tone colours of a field when the settings colour something else.
function colored(lang, text, what) {
  var strategy = pref(lang, 'coloring_strategy');
  return strategy == null || strategy == what ? text : text.replace(/<span class=\w+_tone\d>(.*?)<\/span>/g, '$1');
}
