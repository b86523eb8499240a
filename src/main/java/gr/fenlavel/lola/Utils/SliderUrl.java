/*
 * Pairs an integer mode with a URL string; both are set in the constructor and can be replaced
 * later.
 */
package gr.fenlavel.lola.Utils;

public class SliderUrl {

	private int mode;
	private String url;

	public SliderUrl(int mode, String url)
	{
		this.mode = mode;
		this.url = url;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getMode() {
		return mode;
	}

	public String getUrl() {
		return url;
	}
}
