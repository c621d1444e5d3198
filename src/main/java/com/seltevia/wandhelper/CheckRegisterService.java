/*
 * Service that, once created, starts a thread that checks the application's registration state
 * every 10 seconds. While the state is 1, it sends the stored name, email and serial through
 * HttpRequest.RegisterRequest. A reply containing "<L>1" sets the state to 2; any other non-empty
 * reply sets it to 0. Settings are saved after either change. The loop has no exit condition, so
 * the thread keeps running independently of the service's lifecycle.
 */
package com.seltevia.wandhelper;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class CheckRegisterService extends Service {

	public void onCreate() {
		CheckRegisterThread();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MsgBinder();
	}

	public class MsgBinder extends Binder {
		public CheckRegisterService getService() {
			return CheckRegisterService.this;
		}
	}

	public void CheckRegisterThread() {
		new Thread(new Runnable() {
	
			public void run() {
	
				while (true) {
					if (((GlobalValue)getApplication()).iRegistation == 1) {
						try {
							String ResultData = HttpRequest.RegisterRequest(((GlobalValue)getApplication()).Name, ((GlobalValue)getApplication()).Email, ((GlobalValue)getApplication()).SN);
							// An empty reply leaves the state at 1, so the request repeats on the
							// next 10-second pass.
							if (ResultData.length() != 0) {
								if (ResultData.indexOf("<L>1") != -1) {
									((GlobalValue)getApplication()).iRegistation = 2;
									Utils.SaveSettings((GlobalValue)getApplication(), CheckRegisterService.this);
								} else {
									((GlobalValue)getApplication()).iRegistation = 0;
									Utils.SaveSettings((GlobalValue)getApplication(), CheckRegisterService.this);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}		
					}
	
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	
			}
	
		}).start();
	}
	
}
