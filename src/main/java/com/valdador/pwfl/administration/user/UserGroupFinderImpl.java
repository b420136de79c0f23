/*
 * Finds UserGroup entities through the generic BaseFinderImpl within a Spring transaction, with
 * UserGroupDao injected as its data access object.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.BaseFinderImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userGroupFinder")
@Transactional
public class UserGroupFinderImpl extends BaseFinderImpl<UserGroup, Long, UserGroupDao> implements UserGroupFinder {

    @Autowired
    public void setDao(UserGroupDao dao) {
        this.dao = dao;
    }

}
