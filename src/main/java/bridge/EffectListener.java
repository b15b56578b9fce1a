package bridge;

/** Receiver of the native core's effect callbacks (Core.effects); the running ReaderService implements it. */
public interface EffectListener {
}
