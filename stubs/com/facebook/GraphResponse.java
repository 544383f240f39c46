/* Stand-in for a Facebook Graph answer (see GraphRequest). */
package com.facebook;

public class GraphResponse {
}
