/*
 * Empty interface; implementing it requires no methods.
 */
package welbemex.kurogo.plugin;

public interface ApplicationEventListener {
}
