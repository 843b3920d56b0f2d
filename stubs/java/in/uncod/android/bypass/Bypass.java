/*
 * Stand-in for the Bypass markdown renderer, which no registry serves: hands the markdown on to the
 * served commonmark package to render HTML, and android.text.Html turns that into spans.
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class Bypass {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public Bypass(Context context) {}

    /** Paragraph breaks become line breaks; the trailing ones of the last paragraph are dropped. */
    public CharSequence markdownToSpannable(String markdown) {
        String html = renderer.render(parser.parse(markdown));
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.delete(end, text.length());
    }
}
