package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CancelSpeechAction extends Lambda implements Function0 {
	public CancelSpeechAction(FocusSpeechController controller, int index) {
		super(0);
		this.index = index;
		this.controller = controller;
	}

	public final int index;
	public final FocusSpeechController controller;

	@Override
	public final Object invoke() {
		// Both branches call cancel(), so the index does not change what this action does.
		switch (index) {
			case 0: {
				controller.cancel();
				return Unit.INSTANCE;
			}
			default: {
				controller.cancel();
				return Unit.INSTANCE;
			}
		}
	}
}
