package app.talvevio.location.bysms;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plain screen that shows its label; its content is not part of these sources.
 */
public class SmsLocationActivity extends AppCompatActivity {
}
