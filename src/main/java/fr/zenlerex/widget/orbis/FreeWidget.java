/*
 * Plain widget whose empty variant caches its snapshot under json_.
 */
package fr.zenlerex.widget.orbis;

/** Виджет без варианта: запрос без токена и без v=. */
public class FreeWidget extends BaseWidget {
    @Override String variant() { return ""; }
}
