package app.reader;

import java.util.function.IntPredicate;

public final class GestureFilterAdapter implements IntPredicate {
  public GestureFilterAdapter() {}

  @Override
  public final boolean test(int cp) {
    // Tests Unicode code points, not chars, against CharacterSpeller's emoji set.
    return CharacterSpeller.isEmojiPart(cp);
  }
}
