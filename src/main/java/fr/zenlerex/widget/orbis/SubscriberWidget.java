/*
 * Subscriber widget whose variant sends the stored token (or v=subscriber) and caches its snapshot
 * under json_subscriber.
 */
package fr.zenlerex.widget.orbis;

/** Виджет подписчика: запрос с токеном (t=) или v=subscriber, если токена нет. */
public class SubscriberWidget extends BaseWidget {
    @Override String variant() { return "subscriber"; }
}
