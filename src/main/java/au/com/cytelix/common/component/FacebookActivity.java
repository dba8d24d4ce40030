/*
 * Signs a user in or up from a Facebook profile and then opens the main app; subclasses also use
 * signupUser(false) for e-mail signups. The Facebook path is a chain that alternates between
 * background tasks and the UI thread. The login button's status callback fetches the profile, and
 * saveFBUser fills the user record and runs a Salesforce login. signupFb then saves the user and
 * calls signup2, and signupUser reads the reply and calls loginDone. The fields user, loginResult,
 * signupResult and updatet carry results from each step to the next, so each must be set before
 * the following step reads it.
 */
package au.com.cytelix.common.component;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.cytelix.common.Login;
import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.freewines.FreeWines;

import com.android.lang.AsyncTasks;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookActivity extends BasicActivity {

	private LoginButton fb_login_button = null;
	
	/**
	 * Reply from Salesforce.signup2; null means the call failed, and signupUser then shows the
	 * no-connection alert.
	 */
	protected JSONObject signupResult = null;

	/**
	 * Success flag read by loginDone, set either by the customer upload and query chain or to true
	 * after a completed signup.
	 */
	protected boolean updatet;
	protected SObject user;
	
	/**
	 * Written on a background thread and read in signupFb, where a negative value is treated as a
	 * connection failure.
	 */
	private int loginResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs on every creation, before any login button is set up.
        CytelixApp.deleteAccount();
    }

    protected void showLoginButton() {
    	// The Facebook button is hidden unless Bauer.isBauer or FreeWines.isFreeWines is true, and
    	// only then is a Facebook session wired up.
    	if (!Bauer.isBauer() && !FreeWines.isFreeWines()) {
    		fb_login_button = (LoginButton) findViewById(U.getId("fb_login_button"));
    		if (fb_login_button != null) {
    			fb_login_button.setVisibility(View.GONE);
    		}
    	} else {
    		// Closes any session left open so the button starts from a signed-out state.
    		logout();
    		
    		fb_login_button = (LoginButton) findViewById(U.getId("fb_login_button"));
    		// E-mail is requested because saveFBUser cannot create the account without it, and the
    		// birthday feeds DOB__c.
    		fb_login_button.setReadPermissions(Arrays.asList("email", "user_birthday")); 
    		fb_login_button.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    		
    		fb_login_button.setSessionStatusCallback(new Session.StatusCallback() {
    			@Override
    			public void call(Session session, SessionState state, Exception exception) {
    				// Only an opened session starts the profile request; other state changes are
    				// ignored.
    				if (session.isOpened()) {
    					showProgress();

    					// make an API call
    					Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
    						@Override
    						public void onCompleted(GraphUser fbUser, Response response) {
    							if (fbUser != null) {
    								//Log user in
    								saveFBUser(fbUser);
    							} else {
    								// no connection or invalid session
    								runOnUiThread(new Runnable() {
    									@Override
    									public void run() {
    										hideProgress();
    										logout();
    										U.alert(getActivity(), U.strId("no_connection"));
    									}
    								});
    							}
    						}}
    					);
    					request.executeAsync();
    				}
    			}
    		});
    	}
    }

    private void saveFBUser(GraphUser fbUser) {
    	// A missing e-mail stops sign-in here with a prompt, while the other profile fields may be
    	// null and are stored as they come.
    	Object email = fbUser.asMap().get("email");
    	if (email == null) {
    		// the e-mail was not shared, so there is no account to sign in to
    		hideProgress();
    		logout();
    		U.pleaseInput(this, U.strId("email"));
    		return;
    	}
    	String emails = email.toString();
    	// A random UUID becomes the stored password, since the Facebook user never types one.
    	String passwords = UUID.randomUUID().toString();
    	user = CytelixApp.dbHelper.getUser();

    	user.setField("Email__c", emails);
    	user.setField("Password__c", passwords);
    	user.setField("FirstName__c", fbUser.getFirstName());
    	user.setField("LastName__c", fbUser.getLastName());
    	user.setField("Mobile__c", "");
    	user.setField("FacebookLogin__c", fbUser.getId());
    	user.setField("ReceiveComms__c", "TRUE");
    	user.setField("Enabled__c", "true");

    	// String.valueOf turns a missing gender into "null", which falls to the last branch;
    	// "MALE" maps to "Male" because the match ignores case.
    	String gender = String.valueOf(fbUser.asMap().get("gender"));
    	if ("male".equalsIgnoreCase(gender)) {
    		user.setField("Gender__c", "Male");
    	} else if ("female".equalsIgnoreCase(gender)) {
    		user.setField("Gender__c", "Female");
    	} else {
    		user.setField("Gender__c", "Not telling");
    	}

    	String birthdays = fbUser.getBirthday();
    	user.setField("DOB__c", U.getStdDate(birthdays, "MM/dd/yyyy"));
    	
    	U.startTask(new AsyncTasks() {
    		@Override
    		public void run() {
    			Salesforce sf = new Salesforce(); 

    			// Login uses the e-mail with an empty password, and the result waits in
    			// loginResult for signupFb.
    			loginResult = sf.login(getActivity(), user.getField("Email__c"), "", CytelixApp.dbHelper.getAndroidId(), "0", "1");

    			AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
    			logger.logEvent("fb_mobile_complete_registration");
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run()
    				{
    					signupFb();
    				}
    			});
    		}
    	});

    	// The Facebook session is closed right after the task is queued, without waiting for it,
    	// because the profile data already lives in user.
    	logout();
    }
    
    private void signupFb() {
	    	try {
	        // Only a negative login result stops the chain; any other value goes on to signup.
	        if (loginResult < 0) {
				hideProgress();
				U.alert(this, U.strId("no_connection"));
			} else {
				U.startTask(new AsyncTasks() {
					@Override
					public void run() {
						// The user is saved locally before signup2, and udid__c and Region__c come
						// from the record returned by getUser, since saveFBUser does not set them.
						CytelixApp.dbHelper.saveUser(user);
						Salesforce sf = new Salesforce(); 
						signupResult = sf.signup2(CytelixApp.getContext(), user.getField("Email__c"), user.getField("Password__c"), user.getField("udid__c"), user.getField("Region__c"));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								signupUser(true);   
							}
						});            						
					} 
				});
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    protected void signupUser(boolean facebookb) {
    	try {
	        if (signupResult == null) {
				hideProgress();
				U.alert(this, U.strId("no_connection"));
			} else {
				if (facebookb) {
					String check_email = (String)signupResult.get("check_email");
					// On the Facebook path an existing address is not an error: the customer is
					// uploaded, queried and marked participating, each step only if the previous
					// one succeeded, and loginDone then checks updatet.
					if ("1".equals(check_email)) {
						// email already registered: upload and reload the customer, then finish
						U.startTask(new AsyncTasks() {
							@Override
							public void run() {
								updatet = CytelixApp.uploadCustomer();
								if (updatet) {
									updatet = CytelixApp.queryCustomer(true);
									if (updatet) {
										CytelixApp.updateParticipating(true);
									}
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loginDone();   
									}
								});
							}
						});
						return;
					}
				}
				
				hideProgress();
				
				// E-mail signups clear FacebookLogin__c; for an existing address the first button
				// opens Login with the e-mail prefilled and the second only closes the dialog.
				if (!facebookb) {
					user.setField("FacebookLogin__c", "");
			        
					String check_email = (String)signupResult.get("check_email");
					if ("1".equals(check_email)) {
						U.alert(this, U.strId("email_exist"), 
								new DialogInterface.OnClickListener() {
							@Override
				            public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(CytelixApp.getContext(), Login.class);
								
					    	    Bundle bundle = new Bundle();
					    		bundle.putString("email", user.getField("Email__c"));
					    		intent.putExtras(bundle);
								
								startActivity(intent);
								finish();
				            }}, new DialogInterface.OnClickListener() {
							@Override
				            public void onClick(DialogInterface dialog, int id) { }
				            }
						);
						return;
					} else {
						LogEvent.event(LogEvent.ev_register);
					}
				}
				
				// Reached for new accounts from either path, so a Facebook user saved in signupFb
				// is saved again here.
				CytelixApp.dbHelper.saveUser(user);
				
				//insert offer by JSON object
				if (signupResult.has("offer")) {
					JSONObject offer = (JSONObject)signupResult.get("offer");
					if (offer != null)
						CytelixApp.saveOfferByOffer(offer, false);
				}
				
				//insert pre-load data
				if (signupResult.has("pre_load")) {
					JSONArray pre_load = (JSONArray)signupResult.get("pre_load");
					if (pre_load != null) {
						for (int i = 0; i < pre_load.length(); i ++) {
							JSONObject preLoadOffer = (JSONObject)pre_load.get(i);
							CytelixApp.saveOfferPreLoad(preLoadOffer);
						}
					}
				}
				
				// Marks success so loginDone opens the main app and finishes this activity.
				updatet = true;

				loginDone();
			}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}    	
    }
    
    protected void loginDone() {
		if (!updatet) {
			hideProgress();
			U.alert(this, U.strId("no_connection"));
		} else {
			CytelixApp.startMainApp(getActivity(), true);
			finish();
		}
	}
    
    /*Facebook logout*/
    protected void logout() {
    	Session OpenSesion = Session.getActiveSession();
        if(OpenSesion != null){
            // Clearing the token as well means the cached token cannot reopen this session.
            OpenSesion.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Results reach the active session only in the builds where showLoginButton wired one up,
        // which lets the session's login flow complete.
        if (Bauer.isBauer() || FreeWines.isFreeWines())
    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
}
