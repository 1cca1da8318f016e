/*
 * Makes the store's web pages look native inside the app shell by running a script in the bridge's
 * WebView after every page load. The plugin's load hook registers one WebViewListener. Its
 * onPageLoaded reads the current URL, accepts only the store's bare or www host outside checkout
 * and account paths, and then evaluates the constant INJECT_JS. The script checks the page again
 * on its own, then adds a style sheet, removes web toolbars, hides floating chat links, lifts buy
 * bars and adds category icons. Timers and mutation observers keep reapplying these changes as the
 * page changes. No state is kept on the Java side between page loads.
 */
package com.mirirex.app;

import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * ShellChrome: native plugin that registers a page-load listener on the
 * Capacitor bridge. On mirirex.com pages it injects a script that hides the
 * web header, location row, bottom nav and floating WhatsApp links, compacts
 * the product cards, lifts sticky buy bars on product pages and adds line
 * icons to the category rail.
 */
@CapacitorPlugin(name = "ShellChrome")
public class ShellChromePlugin extends Plugin {

    /**
     * One self-invoking function, so its helpers stay private and only
     * window.__mirirexAppOpenCategories and window.__mirirexShellObserver become globals. It first
     * repeats the native gate against location, so it does nothing if run on another page. apply()
     * adds the style element only when no element with its id exists, so repeated calls never
     * stack sheets. It then removes toolbar nodes and hides chat links: from each link it walks up
     * at most four elements, starting with the link itself, and hides the first one whose position
     * is fixed. For example, link, then a plain div, then a fixed div: the fixed div is hidden. If
     * none is fixed, nothing happens.
     */
    static final String INJECT_JS =
        // Only run on mirirex.com pages (excluding checkout / account pages).
        "(function(){" +
        " if(/(^|\\/)checkouts?(\\/|$)|(^|\\/)account(\\/|$)/.test(location.pathname)" +
        "||location.hostname.indexOf('mirirex.com')<0) return;" +
        // Opens the categories panel; returns true once it is open.
        "  window.__mirirexAppOpenCategories=function(){var panel=document.querySelector('[data-y01-panel=\"categories\"]');if(!panel)return false;if(panel.getAttribute('aria-hidden')==='false')return true;var o=document.querySelector('.y01-header [data-y01-open=\"categories\"]')||document.querySelector('[data-y01-open=\"categories\"]');if(!o)return false;o.click();return true;};" +
        "  function apply(){" +
        "    if (!document.getElementById('mirirex-shell-style')) {" +
        "      var st = document.createElement('style');" +
        "      st.id = 'mirirex-shell-style';" +
        "      st.textContent = '" +
        ".y01-header,.y01-location-row{display:none !important}" + // hide header + location row
        "body{padding-top:0 !important}" +
        ".y01-header [data-y01-open=categories]{display:none !important}" +
        // The app draws its own tab bar.
        ".y01-bottom-nav,.y01-nav-backdrop{display:none !important}" +
        "body{padding-bottom:104px !important}" +
        // Compact product cards, scoped to the main content.
        "html body #MainContent#MainContent .y01-product-card__price s,html body #MainContent#MainContent .mirirex-card-gb--pending,html body #MainContent#MainContent .y01-product-card__body mirirex-card-dispatch[hidden]{display:none !important}" +
        "html body #MainContent#MainContent .y01-product-card__body{gap:1px !important}" +
        "html body #MainContent#MainContent .y01-product-card.mirirex-mobile-card-v23 .y01-product-card__body{grid-template-rows:none !important;display:flex !important;flex-direction:column !important;flex:0 0 auto !important}" +
        "html body #MainContent#MainContent article.y01-product-card.mirirex-mobile-card-v23 .y01-product-card__price{height:auto !important;min-height:0 !important}" +
        "html body #MainContent#MainContent .y01-product-card mirirex-card-dispatch{min-height:0 !important;padding:1px 4px !important}" +
        ".y01-promo,.mirirex-fx-ref{display:none !important}" +
        "html body #MainContent#MainContent .y01-product-card{min-height:0 !important;height:auto !important}" +
        "html body #MainContent#MainContent .y01-product-card__media{aspect-ratio:1/1 !important}" +
        "html body #MainContent#MainContent .y01-product-card__body{padding:6px 8px 8px !important;gap:2px !important;min-height:0 !important}" +
        "html body #MainContent#MainContent .y01-product-card__title{font-size:12px !important;line-height:1.3 !important;min-height:31px !important;margin:0 !important}" +
        "html body #MainContent#MainContent .y01-product-card__price{min-height:0 !important;margin:2px 0 0 !important;padding:0 !important}" +
        "html body #MainContent#MainContent .mirirex-card-rating{min-height:0 !important;margin:1px 0 !important}" +
        "html body #MainContent#MainContent .mirirex-card-gb{min-height:0 !important;margin:2px 0 0 !important}" +
        "html body #MainContent#MainContent .y01-product-card__footer{margin-top:4px !important;padding:0 !important;min-height:0 !important}" +
        "html body #MainContent#MainContent .card-information{padding:6px 8px 8px !important}" +
        "html body #MainContent#MainContent .card-information__wrapper{gap:2px !important;min-height:0 !important}" +
        "html body #MainContent#MainContent .card-price,html body #MainContent#MainContent .card-title{min-height:0 !important;margin:2px 0 0 !important}" +
        "html body #MainContent#MainContent .card-title{font-size:12px !important;line-height:1.3 !important}" +
        "html body #MainContent#MainContent .mirirex-y01 section{margin-top:10px !important;margin-bottom:10px !important}" +
        "html body #MainContent#MainContent .y01-product-card__image{width:100% !important;height:100% !important;object-fit:contain !important}" +
        "html body #MainContent#MainContent .y01-product-card__body{justify-content:flex-start !important}" +
        "html body #MainContent#MainContent .y01-product-card__body>*{line-height:1.2 !important;margin-top:1px !important}" +
        "html body #MainContent#MainContent .mirirex-fx-ref{font-size:11px !important;margin-top:0 !important;line-height:1.2 !important}" +
        "html body #MainContent#MainContent .mirirex-card-rating{font-size:11px !important;padding:0 !important}" +
        "html body #MainContent#MainContent .y01-product-card__price strong{font-size:14px !important}" +
        "html body #MainContent#MainContent .mirirex-card-gb{padding:2px 6px !important;font-size:11px !important}" +
        "html body #MainContent#MainContent .y01-product-card__footer button{height:32px !important;min-height:32px !important;padding:0 8px !important;font-size:11px !important}" +
        // Same card rules without the main-content scope.
        ".y01-promo{display:none !important}" +
        ".y01-product-card{min-height:0 !important;height:auto !important}" +
        ".y01-product-card__media{aspect-ratio:1/1 !important}" +
        ".y01-product-card__body{padding:6px 8px 8px !important;gap:2px !important;min-height:0 !important}" +
        ".y01-product-card__title{font-size:12px !important;line-height:1.3 !important;min-height:31px !important;margin:0 !important}" +
        ".y01-product-card__price{min-height:0 !important;margin:2px 0 0 !important;padding:0 !important}" +
        ".mirirex-card-rating{min-height:0 !important;margin:1px 0 !important}" +
        ".mirirex-card-gb{min-height:0 !important;margin:2px 0 0 !important}" +
        ".y01-product-card__footer{margin-top:4px !important;padding:0 !important;min-height:0 !important}" +
        ".card-information{padding:6px 8px 8px !important}" +
        ".card-information__wrapper{gap:2px !important;min-height:0 !important}" +
        ".card-price,.card-title{min-height:0 !important;margin:2px 0 0 !important}" +
        ".card-title{font-size:12px !important;line-height:1.3 !important}" +
        ".mirirex-y01 section{margin-top:10px !important;margin-bottom:10px !important}" +
        ".y01-product-card__image{width:100% !important;height:100% !important;object-fit:contain !important}" +
        ".y01-product-card__body>*{line-height:1.2 !important}" +
        ".mirirex-fx-ref{font-size:11px !important;margin-top:0 !important;line-height:1.2 !important}" +
        ".mirirex-card-rating{font-size:11px !important;padding:0 !important}" +
        ".y01-product-card__price strong{font-size:14px !important}" +
        ".mirirex-card-gb{padding:2px 6px !important;font-size:11px !important}" +
        ".y01-product-card__footer button{height:32px !important;min-height:32px !important;padding:0 8px !important;font-size:11px !important}" +
        "[class*=warranty],[class*=dispatch]{font-size:10.5px !important;margin:1px 0 !important;padding:1px 4px !important;min-height:0 !important}" +
        // Category rail cells: icon above the label.
        ".y01-category-browser__primary button{display:flex !important;flex-direction:column;align-items:center;justify-content:center;gap:3px;padding:8px 4px !important;line-height:1.25}" +
        ".mirirex-cat-icon{display:block;line-height:0;color:#374151}" +
        ".mirirex-cat-icon svg{width:21px !important;height:21px !important;fill:none !important;stroke:currentColor !important}" +
        ".y01-header,.y01-header__main,.y01-location-row{background:#ffffff !important;background-color:#ffffff !important;backdrop-filter:none !important;-webkit-backdrop-filter:none !important;opacity:1 !important}" +
        "';" +
        "      document.head.appendChild(st);" +
        "    }" +
        "    document.querySelectorAll('.y01-bottom-nav,.y01-nav-backdrop,.halo-sticky-toolbar-mobile,#shopify-section-halo-toolbar-mobile').forEach(function(el){el.remove();});" +
        // Hide floating WhatsApp contact buttons (a fixed element within four
        // ancestors of the link).
        "    document.querySelectorAll('a[href*=\"wa.me\"],a[href*=\"api.whatsapp.com\"]').forEach(function(a){" +
        "      var el = a, fixed = false;" +
        "      for (var i = 0; i < 4 && el; i++) { if (getComputedStyle(el).position === 'fixed') { fixed = true; break; } el = el.parentElement; }" +
        "      if (fixed) { (el || a).style.display = 'none'; }" +
        "    });" +
        // The flag is consumed only once the categories panel is actually open.
        "    if(sessionStorage.getItem('mirirexAppOpenCategories')&&window.__mirirexAppOpenCategories())sessionStorage.removeItem('mirirexAppOpenCategories');" +
        "  }" +
        "  apply();" +
        "  setTimeout(apply, 1500);" +
        "  setTimeout(apply, 4000);" +
        // Keep reapplying in case the page rewrites styles or adds late DOM.
        "  setInterval(apply, 600);" +
        // Instant removal of the web toolbars; installed only once per page.
        "  if(!window.__mirirexShellObserver&&window.MutationObserver){" +
        "window.__mirirexShellObserver=new MutationObserver(function(){" +
        "document.querySelectorAll('.y01-bottom-nav,.y01-nav-backdrop,.halo-sticky-toolbar-mobile,#shopify-section-halo-toolbar-mobile').forEach(function(el){el.remove();});" +
        "});" +
        "window.__mirirexShellObserver.observe(document.documentElement,{childList:true,subtree:true});" +
        "}" +
        "  var lastSticky=null;" +
        "function stickyVisible(){var els=Array.prototype.slice.call(document.querySelectorAll('.gb-sticky,[class*=\"gb-sticky\"],.mirirex-gb-sticky,[data-gb-sticky],[class*=\"sticky-buy\"],[class*=\"buy-bar\"],[class*=\"gb-bar\"]'));if(location.pathname.indexOf('/products/')>=0){document.querySelectorAll('div,nav,section,footer').forEach(function(el){var cs=getComputedStyle(el);if(cs.position!=='fixed')return;var r=el.getBoundingClientRect();if(r.height>34&&r.height<170&&r.width>260&&r.bottom>window.innerHeight-260&&el.querySelectorAll('button,a').length>=2&&/AED|SAR|EGP/.test(el.textContent||''))els.push(el);});}for(var i=0;i<els.length;i++){var r=els[i].getBoundingClientRect(),cs=getComputedStyle(els[i]);if(cs.display!=='none'&&cs.visibility!=='hidden'&&parseFloat(cs.opacity||'1')>0.1&&r.height>30&&r.width>200&&r.top<window.innerHeight-20&&r.bottom>window.innerHeight-190)return true;}return false;}" +
        // Lift a product page's fixed buy bar above the app's tab bar, unless
        // the page already places it high enough.
        "  function liftBar(el){if(el.dataset.mirirexLifted)return;var b=parseFloat(getComputedStyle(el).bottom)||0;if(b>=100){el.dataset.mirirexLifted='web';return;}el.dataset.mirirexLifted='1';el.style.setProperty('bottom','80px','important');el.style.setProperty('z-index','2147483000','important');el.style.setProperty('transform','none','important');el.style.setProperty('opacity','1','important');el.style.setProperty('visibility','visible','important');el.style.setProperty('display','flex','important');}" +
        "function reportSticky(){if(location.pathname.indexOf('/products/')>=0){document.querySelectorAll('div,nav,section,footer').forEach(function(el){var cs=getComputedStyle(el);if(cs.position!=='fixed')return;var r=el.getBoundingClientRect();if(r.height>34&&r.height<170&&r.width>260&&el.querySelectorAll('button,a').length>=2&&/AED|SAR|EGP/.test(el.textContent||''))liftBar(el);});}try{window.MirirexShell.setBuyBar(false);}catch(e){}}" +
        "  reportSticky();setInterval(reportSticky,350);window.addEventListener('scroll',reportSticky,{passive:true});" +
        "if(window.MutationObserver)new MutationObserver(reportSticky).observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['class','style']});" +
        // Category rail line icons.
        "var CAT_ICONS = {" +
        "digital: '<rect x=\"7\" y=\"2.5\" width=\"10\" height=\"19\" rx=\"2.5\"/><path d=\"M10.5 18.5h3\"/>'," +
        "home: '<path d=\"M3.5 10.5 12 3l8.5 7.5\"/><path d=\"M5.5 9v11h13V9\"/><path d=\"M9.5 20v-5.5h5V20\"/>'," +
        "appliances: '<rect x=\"6\" y=\"2.5\" width=\"12\" height=\"19\" rx=\"2\"/><path d=\"M6 9.5h12M9 5.5v1.5M9 12.5v2\"/>'," +
        "'beauty-health': '<path d=\"M12 20s-7.5-4.6-7.5-10A4.3 4.3 0 0 1 12 7a4.3 4.3 0 0 1 7.5 3c0 5.4-7.5 10-7.5 10z\"/>'," +
        "fashion: '<path d=\"M8.5 3.5 3 7l2 3.5L7 9v11.5h10V9l2 1.5L21 7l-5.5-3.5a3.5 3.5 0 0 1-7 0z\"/>'," +
        "baby: '<circle cx=\"12\" cy=\"12\" r=\"8.5\"/><path d=\"M8.5 14a4.5 4.5 0 0 0 7 0\"/><circle cx=\"9\" cy=\"10\" r=\".6\" fill=\"currentColor\"/><circle cx=\"15\" cy=\"10\" r=\".6\" fill=\"currentColor\"/><path d=\"M12 3.5c0-1.5 2-1.5 2.5-.5\"/>'," +
        "automotive: '<path d=\"M4 16l1.6-6A2 2 0 0 1 7.5 8.5h9a2 2 0 0 1 1.9 1.5L20 16\"/><path d=\"M3 16h18v3.5h-2.5M3 19.5h2.5\"/><circle cx=\"7.5\" cy=\"19\" r=\"1.8\"/><circle cx=\"16.5\" cy=\"19\" r=\"1.8\"/><path d=\"M9.3 19h5.4\"/>'," +
        "pets: '<circle cx=\"5.5\" cy=\"10\" r=\"1.9\"/><circle cx=\"9.2\" cy=\"5.8\" r=\"2\"/><circle cx=\"14.8\" cy=\"5.8\" r=\"2\"/><circle cx=\"18.5\" cy=\"10\" r=\"1.9\"/><path d=\"M12 11.5c3 0 5.5 2.4 5.5 5a3 3 0 0 1-3 3c-.9 0-1.5-.4-2.5-.4s-1.6.4-2.5.4a3 3 0 0 1-3-3c0-2.6 2.5-5 5.5-5z\"/>'," +
        "sports: '<path d=\"M6.5 7v10M3.5 9.5v5M17.5 7v10M20.5 9.5v5M6.5 12h11\"/>'," +
        "tools: '<path d=\"M14.5 6.5a4.2 4.2 0 0 1 5.6-4l-2.7 2.7 1.2 2.4 2.6.7a4.2 4.2 0 0 1-5.4 3.4L8 19.5a2.1 2.1 0 0 1-3-3l7.8-7.8a4.2 4.2 0 0 1 1.7-2.2z\"/>'," +
        "toys: '<rect x=\"2.5\" y=\"7.5\" width=\"19\" height=\"10\" rx=\"5\"/><path d=\"M7.5 10v5M5 12.5h5\"/><circle cx=\"16\" cy=\"11\" r=\".7\" fill=\"currentColor\"/><circle cx=\"18.5\" cy=\"14\" r=\".7\" fill=\"currentColor\"/>'," +
        "office: '<rect x=\"3\" y=\"7.5\" width=\"18\" height=\"12.5\" rx=\"2.5\"/><path d=\"M8.5 7.5V6A2.5 2.5 0 0 1 11 3.5h2A2.5 2.5 0 0 1 15.5 6v1.5M3 13h18\"/>'," +
        "'home-medical': '<rect x=\"3.5\" y=\"5\" width=\"17\" height=\"15.5\" rx=\"2.5\"/><path d=\"M12 9v7M8.5 12.5h7M9 5V3.8A1.3 1.3 0 0 1 10.3 2.5h3.4A1.3 1.3 0 0 1 15 3.8V5\"/>'" +
        "};" +
        "function addCategoryIcons() {document.querySelectorAll('[data-y01-category]').forEach(function(btn) {if (btn.querySelector('.mirirex-cat-icon,svg,img')) return;var paths = CAT_ICONS[btn.getAttribute('data-y01-category')];if (!paths) return;var span = document.createElement('span');span.className = 'mirirex-cat-icon';span.innerHTML = '<svg viewBox=\"0 0 24 24\" width=\"20\" height=\"20\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.7\" stroke-linecap=\"round\" stroke-linejoin=\"round\">' + paths + '</svg>';btn.insertBefore(span, btn.firstChild);});}" +
        "  addCategoryIcons();setInterval(addCategoryIcons,800);" +
        "})();";

    /**
     * Capacitor calls load once, when it registers the plugin. The plugin declares no callable
     * methods, so registering this listener is its only effect.
     */
    @Override
    public void load() {
        // The listener stays on the bridge for as long as the bridge lives. It is called for every
        // finished navigation, so each new document gets its own copy of the script. Bridge.Builder
        // replaces the bridge's listener list after every plugin's load(), so the listener is
        // added from the main thread's queue, once the bridge stands as built.
        bridge.executeOnMainThread(() -> bridge.addWebViewListener(new WebViewListener() {
            // evaluateJavascript must run on the WebView's UI thread, and WebView client callbacks
            // run there, so no thread hop is needed here.
            @Override
            public void onPageLoaded(WebView view) {
                // Inject only on mirirex.com, never on checkout or account paths.
                String currentUrl = view.getUrl();
                // getUrl returns null before any page has been loaded, and the rest of this method
                // needs a string to parse.
                if (currentUrl == null) return;
                // Uri.parse does no validation. A malformed URL still gives a Uri object, and its
                // parts may come back null, which the next two lines handle.
                Uri parsed = Uri.parse(currentUrl);
                // Opaque or relative URLs such as about:blank have no host. Mapping null to an
                // empty string makes the exact host check fail without a null pointer error.
                String host = parsed.getHost() == null ? "" : parsed.getHost();
                // An empty path never matches the checkout pattern, so a page with no path goes on
                // to the host check alone.
                String path = parsed.getPath() == null ? "" : parsed.getPath();
                // Exact string equality: any other subdomain, or a host that merely contains the
                // domain, is rejected. The script's own check uses a substring test, so this
                // native check is the stricter of the two gates.
                boolean isMirirex = host.equals("mirirex.com") || host.equals("www.mirirex.com");
                // String.matches must match the whole path. For example, "/checkouts/abc" and
                // "/en/account/orders" are excluded. "/accounts" and "/account-info" pass, because
                // the segment must end at a slash or at the end of the path.
                boolean isCheckout = path.matches(".*/(checkouts?|account)(/.*)?");
                // Both conditions have to clear: a store page on a checkout path, or any page on
                // another host, leaves the page untouched.
                if (!isMirirex || isCheckout) return;

                view.evaluateJavascript(INJECT_JS, null);
            }
        }));
    }
}
