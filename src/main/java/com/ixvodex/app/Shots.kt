/*
 * Holds a fixed shot checklist for each vehicle type. Each list groups Frame entries into titled
 * Block sections with an emoji, and each Frame pairs a short name and a hint of what must be
 * visible with a Zone built from three fractions and a Side. blocksFor picks the list for a
 * Vehicle, and framesFor flattens that list into one ordered sequence, so block order and frame
 * order together decide the order in which frames come out. The lists are built once, when the
 * object is first used, and nothing here changes them.
 */
package com.ixvodex.app

/** The shot coverage catalog. */
object Shots {

    /**
     * Nine blocks holding 13 frames. Left and right side share one identical Zone, and so do Lower
     * left and Lower right, so only the title tells each pair apart. The mirrors, by contrast, sit
     * at 0.28 and 0.72, one on each side of 0.5.
     */
    val SCOOTER: List<Block> = listOf(
        Block("Front", "🛵", listOf(Frame("Front + plate", "headlight, front fender, license plate — full front", Zone(0.5f, 0.45f, 0.30f, Side.FRONT)))),
        Block("Sides", "↔️", listOf(
            Frame("Left side", "whole scooter left profile, wheel to wheel", Zone(0.5f, 0.5f, 0.42f, Side.SIDE)),
            Frame("Right side", "whole scooter right profile, wheel to wheel", Zone(0.5f, 0.5f, 0.42f, Side.SIDE)),
        )),
        Block("Rear", "🔦", listOf(Frame("Rear + light", "tail light, rear fender, plate", Zone(0.5f, 0.45f, 0.30f, Side.REAR)))),
        Block("Mirrors", "🪞", listOf(
            Frame("Left mirror", "mirror glass + stem + mount", Zone(0.28f, 0.18f, 0.14f, Side.FRONT)),
            Frame("Right mirror", "mirror glass + stem + mount", Zone(0.72f, 0.18f, 0.14f, Side.FRONT)),
        )),
        Block("Dash", "🕹", listOf(Frame("Odometer", "odometer digits readable + fuel gauge", Zone(0.5f, 0.22f, 0.16f, Side.FRONT)))),
        Block("Body close-ups", "🔍", listOf(
            Frame("Front panel", "front apron / kick panel", Zone(0.3f, 0.55f, 0.18f, Side.SIDE)),
            Frame("Exhaust side", "exhaust pipe + rear wheel area", Zone(0.72f, 0.68f, 0.18f, Side.SIDE)),
        )),
        Block("Lower body", "⬇️", listOf(
            Frame("Lower left", "lower fairing + floor edge left — shoot from ground level at an angle, do NOT go under the bike", Zone(0.45f, 0.72f, 0.22f, Side.SIDE)),
            Frame("Lower right", "lower fairing + floor edge right — shoot from ground level at an angle", Zone(0.45f, 0.72f, 0.22f, Side.SIDE)),
        )),
        Block("Seat & lock", "🔑", listOf(Frame("Seat + lock", "seat surface + ignition/lock area", Zone(0.55f, 0.35f, 0.20f, Side.SIDE)))),
        Block("Helmet", "🪖", listOf(Frame("Helmet", "helmet shell all around, visor", Zone(0.5f, 0.4f, 0.30f, Side.TOP)))),
    )

    /**
     * Eight blocks holding 18 frames. The corners sit on either side of 0.5 (0.25 and 0.75) and
     * are split into FRONT and REAR by Side. The four wheels reuse only two Zones, 0.28 for both
     * front wheels and 0.72 for both rear wheels, so left and right wheels differ only by title.
     */
    val CAR: List<Block> = listOf(
        Block("Front", "🚗", listOf(Frame("Front + plate", "bumper, hood, both headlights, plate", Zone(0.5f, 0.5f, 0.35f, Side.FRONT)))),
        Block("Corners", "◤", listOf(
            Frame("Front-left corner", "bumper corner + fender + wheel arch", Zone(0.25f, 0.55f, 0.20f, Side.FRONT)),
            Frame("Front-right corner", "bumper corner + fender + wheel arch", Zone(0.75f, 0.55f, 0.20f, Side.FRONT)),
            Frame("Rear-left corner", "bumper corner + quarter panel", Zone(0.25f, 0.55f, 0.20f, Side.REAR)),
            Frame("Rear-right corner", "bumper corner + quarter panel", Zone(0.75f, 0.55f, 0.20f, Side.REAR)),
        )),
        Block("Sides", "↔️", listOf(
            Frame("Left doors", "both left doors + sills, full side", Zone(0.5f, 0.5f, 0.40f, Side.SIDE)),
            Frame("Right doors", "both right doors + sills, full side", Zone(0.5f, 0.5f, 0.40f, Side.SIDE)),
        )),
        Block("Rear", "🔦", listOf(Frame("Rear + plate", "trunk, both tail lights, plate", Zone(0.5f, 0.5f, 0.35f, Side.REAR)))),
        Block("Glass & roof", "🪟", listOf(
            Frame("Windshield", "full windshield — chips & cracks", Zone(0.5f, 0.3f, 0.28f, Side.FRONT)),
            Frame("Roof", "roof panel from above/side", Zone(0.5f, 0.15f, 0.25f, Side.SIDE)),
        )),
        Block("Wheels", "🛞", listOf(
            Frame("Front-left wheel", "rim + tire sidewall", Zone(0.28f, 0.72f, 0.14f, Side.SIDE)),
            Frame("Front-right wheel", "rim + tire sidewall", Zone(0.28f, 0.72f, 0.14f, Side.SIDE)),
            Frame("Rear-left wheel", "rim + tire sidewall", Zone(0.72f, 0.72f, 0.14f, Side.SIDE)),
            Frame("Rear-right wheel", "rim + tire sidewall", Zone(0.72f, 0.72f, 0.14f, Side.SIDE)),
        )),
        Block("Dash", "🕹", listOf(Frame("Dash + odometer", "odometer readable + warning lights + fuel", Zone(0.5f, 0.3f, 0.25f, Side.FRONT)))),
        Block("Interior", "💺", listOf(
            Frame("Front seats", "both front seats + carpets", Zone(0.4f, 0.45f, 0.25f, Side.SIDE)),
            Frame("Back seats", "rear bench + door cards", Zone(0.6f, 0.45f, 0.25f, Side.SIDE)),
            Frame("Trunk", "trunk floor + spare + tools", Zone(0.8f, 0.5f, 0.20f, Side.REAR)),
        )),
    )

    /**
     * Three blocks holding 8 frames. Every Zone here, including the hull bottom, uses Side.SIDE,
     * so no jet ski frame is tagged FRONT, REAR or TOP.
     */
    val JETSKI: List<Block> = listOf(
        Block("Bow & stern", "🌊", listOf(
            Frame("Front (bow)", "nose + hood seams", Zone(0.25f, 0.45f, 0.20f, Side.SIDE)),
            Frame("Rear (stern)", "transom + steps + reboarding grip", Zone(0.8f, 0.5f, 0.20f, Side.SIDE)),
        )),
        Block("Hull", "🚤", listOf(
            Frame("Left hull", "full left side, waterline scratches", Zone(0.5f, 0.55f, 0.40f, Side.SIDE)),
            Frame("Right hull", "full right side, waterline scratches", Zone(0.5f, 0.55f, 0.40f, Side.SIDE)),
            Frame("Hull bottom", "keel + intake grate", Zone(0.5f, 0.8f, 0.30f, Side.SIDE)),
        )),
        Block("Top", "🎛", listOf(
            Frame("Seat", "seat + strap", Zone(0.55f, 0.3f, 0.22f, Side.SIDE)),
            Frame("Handlebars", "bars + levers + trim", Zone(0.3f, 0.25f, 0.18f, Side.SIDE)),
            Frame("Hour meter", "hours readable", Zone(0.35f, 0.3f, 0.12f, Side.SIDE)),
        )),
    )

    /**
     * Eight blocks holding 13 frames. The Front, Sides, Rear and Helmet zones repeat the scooter
     * values exactly, while the mirrors use 0.3 and 0.7 with size 0.13 instead of 0.28 and 0.72
     * with 0.14.
     */
    val BIGBIKE: List<Block> = listOf(
        Block("Front", "🏍", listOf(Frame("Front + plate", "headlight, forks, front fender", Zone(0.5f, 0.45f, 0.30f, Side.FRONT)))),
        Block("Sides", "↔️", listOf(
            Frame("Left side", "full left profile", Zone(0.5f, 0.5f, 0.42f, Side.SIDE)),
            Frame("Right side", "full right profile", Zone(0.5f, 0.5f, 0.42f, Side.SIDE)),
        )),
        Block("Fairings", "🛡", listOf(
            Frame("Left fairing", "fairing + engine cover left", Zone(0.45f, 0.55f, 0.20f, Side.SIDE)),
            Frame("Right fairing", "fairing + engine cover right", Zone(0.45f, 0.55f, 0.20f, Side.SIDE)),
        )),
        Block("Rear", "🔦", listOf(Frame("Rear + light", "tail + plate + hugger", Zone(0.5f, 0.45f, 0.30f, Side.REAR)))),
        Block("Tank & dash", "⛽", listOf(
            Frame("Tank", "tank top + sides — scratch zone", Zone(0.45f, 0.35f, 0.20f, Side.SIDE)),
            Frame("Odometer", "odometer digits readable", Zone(0.40f, 0.25f, 0.14f, Side.FRONT)),
        )),
        Block("Mirrors", "🪞", listOf(
            Frame("Left mirror", "glass + stem", Zone(0.3f, 0.18f, 0.13f, Side.FRONT)),
            Frame("Right mirror", "glass + stem", Zone(0.7f, 0.18f, 0.13f, Side.FRONT)),
        )),
        Block("Drive", "⚙️", listOf(
            Frame("Exhaust", "muffler + headers", Zone(0.68f, 0.65f, 0.18f, Side.SIDE)),
            Frame("Chain + sprocket", "chain, sprocket, rear wheel", Zone(0.72f, 0.70f, 0.17f, Side.SIDE)),
        )),
        Block("Helmet", "🪖", listOf(Frame("Helmet", "shell all around + visor", Zone(0.5f, 0.4f, 0.30f, Side.TOP)))),
    )

    /**
     * This when is an expression with no else branch, so it must cover every Vehicle, and adding a
     * vehicle type won't compile until it gets a list here. The same list instance is returned on
     * each call.
     */
    fun blocksFor(v: Vehicle): List<Block> = when (v) {
        Vehicle.SCOOTER -> SCOOTER
        Vehicle.CAR -> CAR
        Vehicle.JETSKI -> JETSKI
        Vehicle.BIGBIKE -> BIGBIKE
    }

    /**
     * Concatenates frames block by block and keeps each block's inner order. For SCOOTER this
     * gives 13 frames, from Front + plate first to Helmet last, and for JETSKI it gives 8. Moving
     * a block shifts the position of every frame after it.
     */
    fun framesFor(v: Vehicle): List<Frame> = blocksFor(v).flatMap { it.frames }
}
