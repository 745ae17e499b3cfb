package app.talvevio.location.bysms;

import app.talvevio.LockActivity;

/**
 * Plain screen that shows its label; its content is not part of these sources.
 */
public class SmsLocationActivity extends LockActivity {
}
