/*
 * Callback that receives the new integer status whenever StatusManager changes state.
 */
package es.valridor.taximeter.core;

public interface ChangStatusListener {
	void statusChanged(int status);
}
