/*
 * Application class that takes all of its behaviour from CytelixApp and adds nothing.
 */
package au.com.privonix;

import au.com.cytelix.common.CytelixApp;

public class Cytelix extends CytelixApp {

}
