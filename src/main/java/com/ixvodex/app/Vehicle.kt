/*
 * Lists the vehicle types, each with a display label, an emoji and an ordered list of photo shot
 * names. The lists differ in length: 12 for scooter, 16 for car, 10 for jet ski and 14 for big
 * bike. Every list ends with "Extra damage".
 */
package com.ixvodex.app

/**
 * Declaration order sets ordinal and values() order, and each shots list keeps the order its names
 * are written in.
 */
enum class Vehicle(val label: String, val emoji: String, val shots: List<String>) {
    SCOOTER("Scooter / Bike", "🛵", listOf(
        "Front + plate", "Left side", "Right side", "Rear + light",
        "Odometer", "Fuel level", "Helmet", "Exhaust side", "Mirrors",
        "Underbody", "Seat + lock", "Extra damage")),
    CAR("Car", "🚗", listOf(
        "Front + plate", "Front-left corner", "Front-right corner", "Left doors",
        "Right doors", "Rear + plate", "Roof", "Windshield", "Wheels",
        "Dash + odometer", "Fuel gauge", "Front seats", "Back seats",
        "Trunk", "Spare + tools", "Extra damage")),
    JETSKI("Jet ski", "🌊", listOf(
        "Front (bow)", "Left hull", "Right hull", "Rear (stern)",
        "Hull bottom", "Seat", "Handlebars", "Hour meter", "Key + lanyard",
        "Extra damage")),
    BIGBIKE("Big bike", "🏍", listOf(
        "Front + plate", "Left side", "Right side", "Rear + light",
        "Tank", "Odometer", "Fuel level", "Exhaust", "Mirrors",
        "Fairings left", "Fairings right", "Chain + sprocket",
        "Helmet", "Extra damage"))
}
