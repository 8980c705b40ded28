// Data of the Places SDK stand-in (the real one asks Google's servers): Armenian cities and
// sights with their coordinates. Cities also carry their Armenian and Russian names.
package com.google.android.libraries.places.api

import com.google.android.gms.maps.model.LatLng

import com.google.android.libraries.places.api.model.Place

internal object PlaceList {

    class Entry(val place: Place, val otherNames: List<String>)

    private fun city(id: String, name: String, lat: Double, lng: Double, vararg otherNames: String) =
        Entry(Place(id, name, LatLng(lat, lng), "$name, Armenia"), otherNames.toList())

    private fun sight(id: String, name: String, near: String, lat: Double, lng: Double) =
        Entry(Place(id, name, LatLng(lat, lng), "$name, $near, Armenia"), emptyList())

    /**
     * Only these entries can be found or fetched, whereas the real Places SDK searches Google's
     * place data.
     */
    val places: List<Entry> = listOf(
        city("am-yerevan", "Yerevan", 40.1792, 44.4991, "Երևան", "Ереван"),
        city("am-gyumri", "Gyumri", 40.7894, 43.8475, "Գյումրի", "Гюмри"),
        city("am-vanadzor", "Vanadzor", 40.8128, 44.4883, "Վանաձոր", "Ванадзор"),
        city("am-vagharshapat", "Vagharshapat", 40.1656, 44.2925, "Վաղարշապատ", "Вагаршапат"),
        city("am-abovyan", "Abovyan", 40.2739, 44.6256, "Աբովյան", "Абовян"),
        city("am-kapan", "Kapan", 39.2076, 46.4057, "Կապան", "Капан"),
        city("am-hrazdan", "Hrazdan", 40.4972, 44.7664, "Հրազդան", "Раздан"),
        city("am-armavir", "Armavir", 40.1546, 44.0380, "Արմավիր", "Армавир"),
        city("am-artashat", "Artashat", 39.9539, 44.5506, "Արտաշատ", "Арташат"),
        city("am-ijevan", "Ijevan", 40.8756, 45.1492, "Իջևան", "Иджеван"),
        city("am-gavar", "Gavar", 40.3589, 45.1267, "Գավառ", "Гавар"),
        city("am-goris", "Goris", 39.5111, 46.3386, "Գորիս", "Горис"),
        city("am-dilijan", "Dilijan", 40.7411, 44.8631, "Դիլիջան", "Дилижан"),
        city("am-sevan", "Sevan", 40.5486, 44.9486, "Սևան", "Севан"),
        city("am-jermuk", "Jermuk", 39.8414, 45.6703, "Ջերմուկ", "Джермук"),
        city("am-sisian", "Sisian", 39.5208, 46.0322, "Սիսիան", "Сисиан"),
        city("am-ashtarak", "Ashtarak", 40.2992, 44.3622, "Աշտարակ", "Аштарак"),
        city("am-masis", "Masis", 40.0636, 44.4358, "Մասիս", "Масис"),
        city("am-stepanavan", "Stepanavan", 41.0075, 44.3867, "Ստեփանավան", "Степанаван"),
        city("am-alaverdi", "Alaverdi", 41.0978, 44.6731, "Ալավերդի", "Алаверди"),
        city("am-yeghegnadzor", "Yeghegnadzor", 39.7608, 45.3333, "Եղեգնաձոր", "Ехегнадзор"),
        city("am-meghri", "Meghri", 38.9028, 46.2444, "Մեղրի", "Мегри"),
        sight("am-republic-square", "Republic Square", "Yerevan", 40.1777, 44.5126),
        sight("am-cascade", "Cascade Complex", "Yerevan", 40.1911, 44.5155),
        sight("am-tsitsernakaberd", "Tsitsernakaberd Memorial", "Yerevan", 40.1855, 44.4904),
        sight("am-zvartnots-airport", "Zvartnots International Airport", "Zvartnots", 40.1473, 44.3959),
        sight("am-zvartnots-cathedral", "Zvartnots Cathedral", "Vagharshapat", 40.1606, 44.3364),
        sight("am-garni", "Garni Temple", "Garni", 40.1122, 44.7303),
        sight("am-geghard", "Geghard Monastery", "Goght", 40.1403, 44.8181),
        sight("am-khor-virap", "Khor Virap Monastery", "Lusarat", 39.8783, 44.5761),
        sight("am-noravank", "Noravank Monastery", "Areni", 39.6842, 45.2331),
        sight("am-sevanavank", "Sevanavank Monastery", "Sevan", 40.5642, 45.0125),
        sight("am-tatev", "Tatev Monastery", "Tatev", 39.3797, 46.2500),
        sight("am-amberd", "Amberd Fortress", "Byurakan", 40.3889, 44.2256),
        sight("am-haghpat", "Haghpat Monastery", "Haghpat", 41.0939, 44.7117)
    )
}
