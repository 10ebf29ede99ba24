// Stand-in for the VK ID SDK's access token (com.vk.id.AccessToken): only the token text.
package com.vk.id

class AccessToken(val token: String)
