package standin.service;

/** Routes of the service stand-in (see ServiceStandIn). */
final class FeedbackRoutes {

    static void register(ServiceStandIn service) {
        // TODO filled by its issue
    }
}
