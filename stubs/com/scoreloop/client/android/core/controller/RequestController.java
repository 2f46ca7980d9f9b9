/*
 * Stand-in for the score service's client, which no registry serves: the handle of one request,
 * handed to its observer with the answer.
 */
package com.scoreloop.client.android.core.controller;

public class RequestController {
}
