package app.talvevio;

/**
 * Plain screen that shows its label; its content is not part of these sources.
 */
public class SosActivity extends LockActivity {
}
