// The romanization; on a card asking for the tones, without its tone colours.
function toPhonetic(lang, phonetic, isText) {
  return isText ? phonetic.replace(/<[^>]*>/g, '') : colored(lang, phonetic, 'phonetic');
}
