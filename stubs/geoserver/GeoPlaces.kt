// Data of the geocoding server stand-in (GeoServer): addresses at points across Armenia. kind is the
// settlement's class as OpenStreetMap gives it (city, town, village), or none for a point outside
// any settlement, where only Google's geocoder names the nearby locality (settlement).
package geoserver

class GeoPlace(val lat: Double, val lon: Double, val houseNumber: String?, val road: String,
               val settlement: String, val kind: String, val state: String)

object GeoPlaces {

    const val COUNTRY = "Armenia"
    const val COUNTRY_CODE = "am"

    /**
     * Every answer comes from these 30 entries alone, so any point resolves to the nearest of
     * them, whereas the real geocoders resolve the actual address at the point.
     */
    val places: List<GeoPlace> = listOf(
        GeoPlace(40.1777, 44.5126, "1", "Abovyan Street", "Yerevan", "city", "Yerevan"),
        GeoPlace(40.1911, 44.5155, "10", "Tamanyan Street", "Yerevan", "city", "Yerevan"),
        GeoPlace(40.2080, 44.5040, "48", "Komitas Avenue", "Yerevan", "city", "Yerevan"),
        GeoPlace(40.1700, 44.4400, "27", "Sebastia Street", "Yerevan", "city", "Yerevan"),
        GeoPlace(40.1400, 44.5300, "5", "Erebuni Street", "Yerevan", "city", "Yerevan"),
        GeoPlace(40.7894, 43.8475, "12", "Rustaveli Street", "Gyumri", "city", "Shirak Province"),
        GeoPlace(40.8128, 44.4883, "30", "Tigran Mets Avenue", "Vanadzor", "city", "Lori Province"),
        GeoPlace(40.1656, 44.2925, "2", "Mesrop Mashtots Street", "Vagharshapat", "town", "Armavir Province"),
        GeoPlace(40.2739, 44.6256, "9", "Hanrapetutyan Street", "Abovyan", "town", "Kotayk Province"),
        GeoPlace(40.4972, 44.7664, "4", "Sahmanadrutyan Street", "Hrazdan", "town", "Kotayk Province"),
        GeoPlace(40.5486, 44.9486, "3", "Nairyan Street", "Sevan", "town", "Gegharkunik Province"),
        GeoPlace(40.7411, 44.8631, "1", "Myasnikyan Street", "Dilijan", "town", "Tavush Province"),
        GeoPlace(40.8756, 45.1492, "7", "Yerevanyan Street", "Ijevan", "town", "Tavush Province"),
        GeoPlace(40.3589, 45.1267, "5", "Sayat-Nova Street", "Gavar", "town", "Gegharkunik Province"),
        GeoPlace(39.9539, 44.5506, "21", "Shahumyan Street", "Artashat", "town", "Ararat Province"),
        GeoPlace(40.0636, 44.4358, "2", "Narekatsi Street", "Masis", "town", "Ararat Province"),
        GeoPlace(40.1546, 44.0380, "14", "Abovyan Street", "Armavir", "town", "Armavir Province"),
        GeoPlace(40.2992, 44.3622, "8", "Narekatsi Street", "Ashtarak", "town", "Aragatsotn Province"),
        GeoPlace(39.7608, 45.3333, "1", "Narekatsi Street", "Yeghegnadzor", "town", "Vayots Dzor Province"),
        GeoPlace(39.8414, 45.6703, "9", "Shahumyan Street", "Jermuk", "town", "Vayots Dzor Province"),
        GeoPlace(39.5208, 46.0322, "3", "Sisakan Street", "Sisian", "town", "Syunik Province"),
        GeoPlace(39.5111, 46.3386, "4", "Mashtots Street", "Goris", "town", "Syunik Province"),
        GeoPlace(39.2076, 46.4057, "6", "Shahumyan Street", "Kapan", "town", "Syunik Province"),
        GeoPlace(38.9028, 46.2444, "2", "Tumanyan Street", "Meghri", "town", "Syunik Province"),
        GeoPlace(41.0075, 44.3867, "3", "Shahumyan Street", "Stepanavan", "town", "Lori Province"),
        GeoPlace(41.0978, 44.6731, "5", "Zoravar Andranik Street", "Alaverdi", "town", "Lori Province"),
        GeoPlace(40.1122, 44.7303, "1", "Charents Street", "Garni", "village", "Kotayk Province"),
        GeoPlace(39.3797, 46.2500, null, "Tatev Road", "Tatev", "village", "Syunik Province"),
        GeoPlace(39.8783, 44.5761, null, "Khor Virap Road", "Lusarat", "none", "Ararat Province"),
        GeoPlace(40.3889, 44.2256, null, "Amberd Road", "Byurakan", "none", "Aragatsotn Province")
    )
}
