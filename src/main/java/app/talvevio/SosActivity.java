package app.talvevio;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plain screen that shows its label; its content is not part of these sources.
 */
public class SosActivity extends AppCompatActivity {
}
