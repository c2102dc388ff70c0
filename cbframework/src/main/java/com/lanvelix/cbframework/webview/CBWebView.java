/*
 * FrameLayout that stacks child web views and sends back, reload and JavaScript calls to the top
 * one. openUrl chooses the child type from the URL's prefix, adds the child on top and loads the
 * URL into it; loadUrl reuses the top child. Each child reports to this container as its
 * CBWebViewListener. onGoBack pops the top child while more than one remains and otherwise passes
 * the event to the outer listener. Two counters track how many children of each type are stacked,
 * and each type is capped at three. A right swipe longer than a quarter of the screen width
 * triggers goBack.
 */
package com.lanvelix.cbframework.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBInvalidTypeException;
import com.lanvelix.cbframework.templatemanager.CBTemplateManager;

import java.util.Stack;

import org.json.JSONObject;

/**
 * 该类提供调度WebView的能力
 * 
 * 
 * <P>
 * 创建WebView采用堆栈式，打开链接时，若是http://、https://或www.开头的链接则采用标准webview(最多可打开3个)，
 * 否则视为模板地址，采用js版本webview(存在bridge，最多可打开3个)
 * ；后退时由栈顶webview处理，需要关闭webview时，若栈中还有其他webview则弹出栈顶webview，否则回调客户端监听器
 * ；向右滑动超过屏幕宽度的四分之一时触发后退；webview创建的基本规则如下：
 * url格式	已打开数量	类型	处理结果
 * template	3个以下		js		push
 * template	3		js		失败(MPWB023)
 * http		3个以下		原生		push
 * http		3		原生		失败(MPWB022)
 */
public class CBWebView extends FrameLayout implements View.OnKeyListener,
		CBWebViewListener {

	/**
	 * 已打开的UIWebView个数
	 */
	private int uiWebViewCount;

	/**
	 * 已打开的JSWebView个数
	 */
	private int jsWebViewCount;

	/**
	 * 手指按下位置 x轴
	 */
	private int touchDownX;

	/**
	 * 手指松开位置 x轴
	 */
	private int touchUpX;

	/**
	 * 手指滑动距离
	 */
	private int swipeDistance;

	/**
	 * webview堆栈
	 */
	private Stack<CBBaseWebView> webViewStack = new Stack<CBBaseWebView>();

	/**
	 * 监听器
	 */
	private CBWebViewListener listener;

	public CBWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CBWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CBWebView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
	}

	public void goBack() {
		if (webViewStack.size() > 0) {
			// A CBUIWebView first walks its own history and a CBJSWebView first asks its page.
			// Both end up calling onGoBack here when they have nothing left to go back to.
			webViewStack.peek().goBack();
		}
	}

	/**
	 * 重新加载
	 */
	public void reload() {
		if (webViewStack.size() > 0) {
			webViewStack.peek().reload();
		}
	}

	/**
	 * 创建webview
	 * 
	 * @param url
	 * @return CBBaseWebView
	 * @throws CBException
	 */
	private CBBaseWebView createWebView(String url) throws CBException {
		int urlType = resolveUrlType(url);
		switch (urlType) {
		case 1:
		case 2:
			// A fourth web page view is refused with MPWB022, and no view is created or pushed.
			if (uiWebViewCount < 3) {
				CBUIWebView uiWebview = new CBUIWebView(getContext());
				// The child's back, title and console events come back to this container.
				uiWebview.setWebviewListener(this);
				addView(uiWebview);
				webViewStack.push(uiWebview);
				uiWebViewCount++;
				return uiWebview;
			} else {
				throw new CBException("MPWB022");
			}
		case 3:
			if (jsWebViewCount < 3) {
				String basePath = CBConstant.PATH_RELEASE;
				if (basePath.startsWith("/")) {
					basePath = "file://" + basePath;
				}
				CBJSWebView jsWebView = new CBJSWebView(getContext(), basePath,
						"text/html", "UTF-8", null);
				jsWebView.setWebviewListener(this);
				addView(jsWebView);
				webViewStack.push(jsWebView);
				jsWebViewCount++;
				return jsWebView;
			} else {
				throw new CBException("MPWB023");
			}
		default:
			throw new CBInvalidTypeException("MPWB022");
		}
	}

	/**
	 * 解析Url的类型
	 * <P>
	 * <b>1: http </b><br/>
	 * <b>2: https </b><br/>
	 * <b>3：template </b><br/>
	 * 
	 * @param url
	 * @return int
	 */
	private int resolveUrlType(String url) {
		int type;
		if (url.startsWith("http://") || url.startsWith("https://")
				|| url.startsWith("www.")) {
			type = 1;
		} else if (url.startsWith("https://")) {
			type = 2;
		} else {
			type = 3;
		}
		return type;
	}
	
	

	private void loadIntoView(CBBaseWebView webView, String url,
			JSONObject param) throws CBException {
		int urlType = resolveUrlType(url);
		switch (urlType) {
		case 1:
		case 2:
			// 仅原生web视图能够加载Http请求的东西
			if (webView instanceof CBUIWebView) {
				// a "www." link has no scheme of its own
				webView.loadUrl(url.startsWith("www.") ? "http://" + url : url);
			} else {
				// A top view of the wrong type is not replaced. For example, loadUrl with an http
				// URL while a JS view is on top throws MPWB023.
				throw new CBException("MPWB023");
			}
			break;
		case 3:
			// 仅js版web视图能够加载模板内容
			if (webView instanceof CBJSWebView) {
				// The template text is looked up from the URL, and passing the URL along makes the
				// JS view use the URL's directory as its base URL.
				String template = CBTemplateManager.getTemplateByUrl(url);
				((CBJSWebView) webView).loadData(url, template, param);
			} else {
				throw new CBException("MPWB023");
			}
			break;
		default:
			throw new CBInvalidTypeException("MPWB023");
		}
	}

	/**
	 * 打开一个url
	 * 
	 * @param url
	 * @param param
	 * @throws CBException
	 */
	public void openUrl(String url, JSONObject param) throws CBException {
		// createWebView has already added and pushed the new view, so it stays on the stack even
		// if loading then throws.
		CBBaseWebView webView = createWebView(url);
		loadIntoView(webView, url, param);
	}

	/**
	 * 加载一个url
	 * 
	 * @param url
	 * @param param
	 * @throws CBException
	 */
	public void loadUrl(String url, JSONObject param) throws CBException {
		// The top view is reused whatever its type, so the URL has to match that view's kind; with
		// an empty stack, a new view is opened instead.
		if (webViewStack.size() > 0) {
			CBBaseWebView currentWebView = webViewStack.peek();
			loadIntoView(currentWebView, url, param);
		} else {
			openUrl(url, param);
		}
	}

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 */
	public void setWebViewListener(CBWebViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 执行JS
	 * 
	 * @param text
	 */
	public void dojs(String text) {
		if (webViewStack.size() > 0) {
			CBBaseWebView currentWebView = webViewStack.peek();
			// Only JS views have a bridge; for a web page view on top, the text is ignored.
			if (currentWebView instanceof CBJSWebView) {
				((CBJSWebView) currentWebView).getJsBridge().doJs(text);
			}
		}
	}

	@Override
	public void onGoBack() {
		// The last view is never popped. With only one left, the outer listener decides, for
		// example, whether to close the screen. Decrementing the counters frees a slot under the
		// cap of three.
		if (webViewStack.size() > 1) {
			CBBaseWebView backView = webViewStack.pop();
			removeView(backView);
			if (backView instanceof CBUIWebView) {
				uiWebViewCount--;
			} else if (backView instanceof CBJSWebView) {
				jsWebViewCount--;
			}
		} else if (listener != null) {
			listener.onGoBack();
		}
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		if(listener != null){
			listener.onConsoleMessage(message, lineNumber, sourceID);
		}
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 手指向右滑动超过屏幕宽度四分之一时后退
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Raw screen coordinates are used, so scrolling inside a child does not shift the
			// measured distance.
			touchDownX = (int) ev.getRawX();
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			touchUpX = (int) ev.getRawX();
			swipeDistance = touchUpX - touchDownX;
			// With a width of 1080 px the threshold is 270. A 300 px right swipe triggers goBack
			// and intercepts the event, while left swipes are negative and never trigger it.
			boolean isScroll = swipeDistance <= getResources().getDisplayMetrics().widthPixels / 4;
			if (!isScroll) {
				goBack();
				return true;
			}
			break;
		}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}




	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to other handlers.
		return false;
	}



	@Override
	public void onSetTitle(String title) {
		// The outer listener is dereferenced without a null check, so it must be set before a page
		// sets a title.
		listener.onSetTitle(title);
	}
}
