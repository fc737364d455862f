/*
 * Declares one stateless class, constructed from a DefaultConstructorMarker argument.
 */
package app.sentry.support

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * The constructor neither stores nor reads the marker, so null is accepted.
 */
class SyntheticCtorMarker(marker: DefaultConstructorMarker?)
