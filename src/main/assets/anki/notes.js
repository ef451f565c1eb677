// The user's notes; on a card asking for the tones, with their hanzi hidden.
function toNotes(lang, notes, isFront) {
  return isFront ? notes.replace(/[\u3400-\u9fff]/g, '~') : notes;
}
