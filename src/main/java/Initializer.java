// Created once by SmsMenu's static block; nothing calls a member of it.
final class Initializer {
}
