/*
 * Maps granted authorities to role names and checks a role set for the super role.
 */
package run.halo.ai.rag;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;

/**
 * Role names from granted authorities: "ROLE_editor" is the role "editor".
 */
final class AuthorityUtils {

    static final String ROLE_PREFIX = "ROLE_";

    static final String SUPER_ROLE_NAME = "super-role";

    private AuthorityUtils() {
    }

    /**
     * Null authorities and those without the prefix are dropped, and duplicates merge:
     * ROLE_editor, SCOPE_read and ROLE_editor give {editor}. The result cannot be modified.
     */
    static Set<String> authoritiesToRoles(Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream()
            .map(GrantedAuthority::getAuthority)
            .filter(authority -> authority != null && authority.startsWith(ROLE_PREFIX))
            .map(authority -> authority.substring(ROLE_PREFIX.length()))
            .collect(Collectors.toUnmodifiableSet());
    }

    static boolean containsSuperRole(Set<String> roles) {
        return roles.contains(SUPER_ROLE_NAME);
    }
}
