/*
 * Empty interface carrying the ParametersAreNonnullByDefault annotation.
 */
package com.e1c.g5rt.server.service.tempstorage.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface NonnullParameters
{
}
