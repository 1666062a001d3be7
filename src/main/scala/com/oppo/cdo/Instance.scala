/*
 * Declares an empty class whose instances carry no state or behavior.
 */
package com.oppo.cdo

class Instance {

}
