package standin.service;

/** Routes of the service stand-in (see ServiceStandIn). */
final class HostingRoutes {

    static void register(ServiceStandIn service) {
        // TODO filled by its issue
    }
}
