package fr.zenlerex.widget.orbis;

/**
 * Настройки приложения.
 * Виджет шлёт один запрос:
 *   /api/widget/{APP}?lang=…  +  t=<токен>  (или v=subscriber / v=client)
 */
final class Cfg {
    /** slug приложения на бэкенде */
    static final String APP = "orbis";
    /** читаемое имя бренда */
    static final String NAME = "Orbis";
    /** основной URL; запасной, если API не дал ссылку */
    static final String URL = "https://recipe-site.example/";
    /** хаб виджетов (страница справки); свойство JVM orbis.hub направляет его на другой адрес */
    static final String HUB = System.getProperty("orbis.hub", "https://widgets-hub.example/");
    /** вторичное действие; пусто, если его нет */
    static final String SECOND = "";
}
