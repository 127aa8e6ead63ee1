package caltavel.results;

/**
 * Shows the promotion page of the "url" extra.
 */
public class PromoWebActivity extends WebViewActivity {
}
