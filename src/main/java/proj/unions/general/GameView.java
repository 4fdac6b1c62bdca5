package proj.unions.general;

import android.content.Context;
import android.view.View;

/**
 * The view the updater would draw on; the updater shows its status in a TextView and draws
 * nothing here.
 */
public class GameView extends View {
	/**
	 * Only the Context constructor exists, so this view is made in code, not inflated from a
	 * layout.
	 */
	public GameView(Context context) {
		super(context);
	}
}
