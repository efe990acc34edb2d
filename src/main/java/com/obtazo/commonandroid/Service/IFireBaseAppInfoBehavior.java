/* The resources an app gives the push-message service for its notifications. */
package com.obtazo.commonandroid.Service;

public interface IFireBaseAppInfoBehavior {
    int getLargeIconRes();

    int getSmallIconRes();

    int getTitleRes();
}
