/*
 * Runs one sign-in on the service's executor thread, handing the captured credentials to the
 * service's client with a callback bound to this task.
 */
package com.alvelor.mpastore;

final class SignInTask implements Runnable {
	final StoreService service;
	final String email;
	final String password;
	
	SignInTask(StoreService service, String email, String password) {
		this.service = service;
		this.email = email;
		this.password = password;
	}
	
	@Override
	public void run() {
		service.client.signIn(email, password, new SignInCallback(this));
	}
}
