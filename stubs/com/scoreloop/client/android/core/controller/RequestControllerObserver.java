/*
 * Stand-in for the score service's client, which no registry serves: what a request answers.
 */
package com.scoreloop.client.android.core.controller;

public interface RequestControllerObserver {
	void requestControllerDidFail(RequestController aRequestController, Exception anException);

	void requestControllerDidReceiveResponse(RequestController aRequestController);
}
