/*
 * Builds a new QQ SDK Tencent instance from the application context each time it is invoked.
 */
package com.zm.module.share

import com.tencent.tauth.Tencent
import com.zm.common.BaseApplication

internal object TencentInstanceFactory : () -> Tencent {
    override fun invoke(): Tencent =
        Tencent.createInstance("YOUR_QQ_APP_ID", BaseApplication.context())
}
