/*
 * Stand-in for the score service, which no registry serves and which is not rebuilt here: it keeps
 * each submitted score in submittedScores and answers on the main looper, as a network reply
 * would come. It answers with a response unless a test has called setFailing(true).
 */
package com.scoreloop.android.coreui;

import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScoreloopManager {
	public static final List<Integer> submittedScores = new ArrayList<Integer>();
	private static boolean failing;

	public static void setFailing(boolean fail) {
		failing = fail;
	}

	public static void submitScore(int score, int mode, final RequestControllerObserver observer) {
		submittedScores.add(score);
		final RequestController controller = new RequestController();
		final boolean fail = failing;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (fail) {
					observer.requestControllerDidFail(controller, new IOException("score service unreachable"));
				} else {
					observer.requestControllerDidReceiveResponse(controller);
				}
			}
		});
	}
}
