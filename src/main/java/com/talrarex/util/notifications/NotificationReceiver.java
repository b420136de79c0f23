/*
 * Turns a receiver type and name into the user names that should get a notification. It drops
 * users whose own notification setting is off. A user name, a group, a position symbol, a position
 * name or everyone can be named, and a position yields at most the one user holding it.
 * displayNotifs combines the global switch in the default configuration with the same per-user
 * setting.
 */
package com.talrarex.util.notifications;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class NotificationReceiver {
    private static Logger log = Logger.getLogger(NotificationReceiver.class);
    private NotificationReceiverType type;
    private String name;

    public NotificationReceiver(NotificationReceiverType type, String name) {
        this.type = type;
        this.name = name;
    }
    
    public List<String> getReceivers() {
        List<String> users = new ArrayList<String>();
        ServiceFactory.getUserService();
        UserFinder userFinder = FinderFactory.getUserFinder();
        PositionFinder ps = FinderFactory.getPositionFinder();
        switch(type){
            case USER :
                users.add(name);
                break;
            case GROUP:
                // The list is replaced by the finder's result for the single group name.
                users = userFinder.findUserNamesByGroups(Arrays.asList(name));
                break;
            case POSITION_SYMBOL:
                Position position = ps.findBySymbol(name, "user");
                // An unknown symbol yields no receivers rather than an error.
                if(position != null){
                    users.add(position.getUser().getUserName());
                }
                break;
            case POSITION_NAME:
                DetachedCriteria dc =  DetachedCriteria.forClass(Position.class);
                dc.setFetchMode("user", FetchMode.JOIN);
                dc.add(Restrictions.eq("name", name));
                List<Position> positions = ps.findByCriteria(dc,0, 1);
                position = null;
                // Only the first matching position is used, and the join fetch loads its user with
                // it.
                if(!positions.isEmpty()){
                    position = positions.get(0);
                }
                if(position != null){
                    users.add(position.getUser().getUserName());
                }
                break;
            case ALL:
                List<User> allUsers = userFinder.getAll();
                for (User user : allUsers) {
                    users.add(user.getUserName());
                }
                break;
        }
        return userFilter(users);
    }
    /**
     * Keeps the order of the input and any duplicates it contains.
     */
    private List<String> userFilter(List<String> receivers){
        List<String> filteredUsers = new ArrayList<String>(receivers.size());
        for (String user : receivers) {
            if(canReceiveNotification(user) ){
                filteredUsers.add(user);
            }
        }
        return filteredUsers;
    }
    private static boolean canReceiveNotification(String user){
        String notifs = ServiceFactory.getUserSettingsService()
                .getSetting(user, UserSettingsService.UserSetting.NOTIFICATIONS);
        // Only the exact value off disables notifications, so a missing setting or "OFF" still
        // receives.
        if(notifs != null && notifs.equals("off")){
            log.debug("Użytkownik: "+user+" ma wyłączone wyświetlanie powiadomień.");
            return false;
        }
        return true;
    }
    public static boolean displayNotifs(String user){
        // The global check may create the default configuration on its first call, and then
        // reports notifications as off.
        if(Helpers.isNotificationsEnabled()){
            return canReceiveNotification(user);
        }
        return false;
    }
}
